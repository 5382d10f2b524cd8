/*
 * Supplies empty OilStation instances for DalrivikParser to fill.
 */
package com.dalrivik.oil.parser;

import com.dalrivik.oil.model.OilStation;

public class OilStationParser extends DalrivikParser<OilStation> {

	@Override
	OilStation getObject() {
		return new OilStation();
	}
}
