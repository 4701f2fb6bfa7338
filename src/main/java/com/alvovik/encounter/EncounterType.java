package com.alvovik.encounter;

/** The six encounters, each with the id used for it in the settings JSON. */
public enum EncounterType {
	AMBUSH("ambush"),
	ELITE("elite"),
	TREASURE("treasure"),
	MERCHANT("merchant"),
	LOST_TRAVELER("lost_traveler"),
	STRANGER("stranger");

	public final String id;

	EncounterType(String id) {
		this.id = id;
	}

	/** The type with this id, or null if none matches. */
	public static EncounterType byId(String id) {
		for (EncounterType t : values()) if (t.id.equals(id)) return t;
		return null;
	}
}
