/*
 * Mirrors the sign-in answer: status, message and a nested Data with the session token and user
 * id. The private fields have no setters, so only reflection-based parsing fills them.
 */
package com.cylenix.lotteryshop.lotteryservicetv.bean;

public class LoginRes {
    private int status;
    private String message;
    private Data data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String token;
        private String id;

        public String getToken() {
            return token;
        }

        public String getId() {
            return id;
        }
    }
}
