package stubs;

import com.norvora.mina.MinaManager;
import com.norvora.utils.Constants;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game server, which can't be had here: a MINA server on Constants.minaPort
 * that speaks MinaManager's framing, one JSON text a line.
 * "login" registers a name it has not seen and checks the password of one it has, and gives
 * the nickname only to a login that succeeds;
 * "giveGoods" decodes the order "d" as GoogleBillHelper.genD encodes it and records it.
 */
public class GameServer {
    private final NioSocketAcceptor acceptor = new NioSocketAcceptor();
    /** the accounts registered, name to password */
    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** the orders delivered, as decoded from "d" */
    public final List<JSONObject> orders = new CopyOnWriteArrayList<>();

    public GameServer() throws IOException {
        TextLineCodecFactory codec = new TextLineCodecFactory(StandardCharsets.UTF_8);
        codec.setDecoderMaxLineLength(MinaManager.MAX_LINE_LENGTH);
        codec.setEncoderMaxLineLength(MinaManager.MAX_LINE_LENGTH);
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));
        acceptor.setReuseAddress(true);
        acceptor.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) throws Exception {
                JSONObject request = new JSONObject(message.toString());
                String type = request.optString("type");
                if ("login".equals(type)) {
                    session.write(login(request.optString("name"), request.optString("password")).toString());
                } else if ("giveGoods".equals(type)) {
                    session.write(new JSONObject().put("state", giveGoods(request.optString("d")) ? 1 : 0).toString());
                }
            }
        });
        acceptor.bind(new InetSocketAddress("127.0.0.1", Constants.minaPort));
    }

    private JSONObject login(String name, String password) throws Exception {
        String known = accounts.putIfAbsent(name, password);
        boolean ok = known == null || known.equals(password);
        JSONObject reply = new JSONObject()
                .put("state", ok ? "1" : "0")
                .put("msg", ok ? "登入成功" : "密碼錯誤");
        return ok ? reply.put("nickname", name) : reply;
    }

    private boolean giveGoods(String d) {
        try {
            String base64 = new StringBuilder(d).reverse().toString().replaceAll("\\s", "");
            String json = new String(Base64.getUrlDecoder().decode(base64), StandardCharsets.UTF_8);
            JSONObject order = new JSONObject(new StringBuilder(json).reverse().toString());
            if (order.optString("purchaseToken").isEmpty() || order.optString("productId").isEmpty()) {
                return false;
            }
            orders.add(order);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void stop() {
        acceptor.unbind();
        acceptor.dispose(true);
    }
}
