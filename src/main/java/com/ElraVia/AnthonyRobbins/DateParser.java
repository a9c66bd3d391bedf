package com.ElraVia.AnthonyRobbins;

import java.util.Date;

// SKELETON: signatures only, to be written for real.
public class DateParser {
	public static Date parse(String text) { return null; }
}
