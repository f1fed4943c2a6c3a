package com.quickblox.module.chat;

import com.quickblox.core.QBSettings;

/**
 * Chat and MUC domains, read from QBSettings when this class loads.
 */
public class Consts {

    public static String QB_CHAT_SERVER_DOMAIN = QBSettings.getInstance().getChatDomain();
    public static String QB_MUC_SERVER_DOMAIN = QBSettings.getInstance().getMucDomain();
    public static String QB_CHAT_JID_POSTFIX = "@" + QB_CHAT_SERVER_DOMAIN;
    public static String QB_MUC_JID_POSTFIX = "@" + QB_MUC_SERVER_DOMAIN;
}
