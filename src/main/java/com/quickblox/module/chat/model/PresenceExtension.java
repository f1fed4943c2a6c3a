package com.quickblox.module.chat.model;

import org.jivesoftware.smack.packet.DefaultPacketExtension;

/**
 * Key/value pairs added to a presence, written as <element xmlns="namespace"><key>value</key></element>.
 */
public class PresenceExtension extends DefaultPacketExtension {

    public PresenceExtension(String elementName, String namespace) {
        super(elementName, namespace);
    }
}
