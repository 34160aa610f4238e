package com.RentaDex.EGamesngdwApp01;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
