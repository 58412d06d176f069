/*
 * A process-wide singleton, built eagerly when the class loads, that owns one VideoEventImpl and
 * hands it out as the engine's video-event interface.
 */
package com.gensee.room;

import com.gensee.routine.IRTEvent;
import com.gensee.video.VideoEventImpl;

/**
 * The room, with its one video module.
 */
public class RTRoom {

	private static final RTRoom ins = new RTRoom();

	private final VideoEventImpl videoEvent = new VideoEventImpl();

	private RTRoom() {
	}

	public static RTRoom getIns() {
		return ins;
	}

	public IRTEvent.IVideoEvent getVideoEvent() {
		return videoEvent;
	}
}
