/*
 * Supplies empty Medal instances for DalrivikParser to fill.
 */
package com.dalrivik.oil.parser;

import com.dalrivik.oil.model.Medal;

public class MedalParser extends DalrivikParser<Medal>{

	@Override
	Medal getObject() {
		return new Medal();
	}

}
