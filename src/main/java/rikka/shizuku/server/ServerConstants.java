/*
 * Collects fixed values the server shares: a binder transaction code, a status code, and
 * permission, application id and intent action strings.
 */
package rikka.shizuku.server;

public class ServerConstants {

    public static final int BINDER_TRANSACTION_getApplications = 10001;

    public static final int MANAGER_APP_NOT_FOUND = 50;

    public static final String PERMISSION = "com.zenvilix.zoe.permission.API_V23";
    public static final String MANAGER_APPLICATION_ID = "com.zenvilix.zoe";
    public static final String REQUEST_PERMISSION_ACTION = "com.zenvilix.zoe.intent.action.REQUEST_PERMISSION";
}
