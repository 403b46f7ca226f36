/*
 * Wraps the media type list of an active participant. getDOM writes each entry as a MediaType
 * child.
 */
package com.lanbelor.audit.transition;

/**
 * The MediaIdentifier of an active participant.
 */
public class MediaIdentifierType {

	private final MediaTypeList mediaTypeList;

	public MediaIdentifierType(MediaTypeList mediaTypes) {
		this.mediaTypeList = mediaTypes;
	}

	public MediaTypeList getMediaTypeList() {
		return mediaTypeList;
	}
}
