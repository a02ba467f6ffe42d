/*
 * Holds the server base address, a web tools address and the request paths that LoginActivity
 * appends to DOMIN to build its login, version query and TV token validation URLs.
 */
package com.cylenix.lotteryshop.lotteryservicetv;

public class Constent {
    public static String WEB_URL_MAIN = "https://www.service.example/toolsTV/";
    public static String DOMIN = "https://www.service.example";
    public static String GPZH = "/elevenSelectFiveAllTrendChart";
    public static String LOGIN = "/lottery/login.srv";
    public static String QUERYVERSION = "/lottery/version/queryVersion.srv";
    public static String TVTOKENVALIDATE = "/lottery/tvTokenValidate.srv";
}
