package com.norvora.utils;

/**
 * 全局常量，遊戲伺服器地址由啟動頁讀取配置後寫入
 */
public class Constants {
    // 遊戲伺服器地址
    public static String gameServerIp;
    // 訂單伺服器地址
    public static String OerderServerIp;
    // 遊戲伺服器MINA端口
    public static int minaPort = 9123;
}
