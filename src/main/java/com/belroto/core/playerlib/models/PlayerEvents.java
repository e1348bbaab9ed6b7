package com.belroto.core.playerlib.models;

import java.util.HashMap;

/**
 * The player-event settings the API hands the app: the address player events are counted at, and
 * the fixed values sent with every event.
 */
public class PlayerEvents {
    public String url = "";
    public HashMap<String, String> params = new HashMap<>();
}
