/*
 * Main adds no members, so all its behavior comes from MMFRuntime.
 */
package com.RentaDex.EGamesngdwApp01;

import Runtime.MMFRuntime;

public class Main extends MMFRuntime {
}
