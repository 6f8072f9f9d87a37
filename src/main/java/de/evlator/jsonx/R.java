package de.evlator.jsonx;

public final class R {

	private R() {
		// do not instantiate
	}

}
