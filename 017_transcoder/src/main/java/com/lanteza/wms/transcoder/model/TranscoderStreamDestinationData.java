/*
 * Data track settings; it only binds the owning destination and has a fixed toString text.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase {
	public TranscoderStreamDestinationData(TranscoderStreamDestination transcoderDestination) {
		this.destination = transcoderDestination;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.insert("", 17 * 43));

		return sb.toString();
	}

}
