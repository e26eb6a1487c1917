package com.google.android.gms.ads;

// Ad service stand-in
public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
