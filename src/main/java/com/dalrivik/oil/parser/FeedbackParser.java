/*
 * Supplies empty Feedback instances for DalrivikParser to fill.
 */
package com.dalrivik.oil.parser;

import com.dalrivik.oil.model.Feedback;

public class FeedbackParser extends DalrivikParser<Feedback> {
	@Override
	Feedback getObject() {
		return new Feedback();
	}
}
