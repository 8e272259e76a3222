package com.draderel.unityclasses;

public final class R {
	private R() {} 
}
