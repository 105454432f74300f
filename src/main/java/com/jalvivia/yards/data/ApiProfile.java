/*
 * Plain holder for a profile's track id, server and username, with no behavior.
 */
package com.jalvivia.yards.data;

public class ApiProfile {
    long track_id;
    String server;
    String username;
}
