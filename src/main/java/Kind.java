/**
 * The product kinds that one code base serves. The kind in use is chosen at start from the system
 * property "kind" (TEXTMESSAGE when it is not set).
 */
public enum Kind {
	TEXTMESSAGE, VOICEMAIL, TMATTACH, SCAVENGER, ADDRESSBOOK, WHATSAPP, CLEANER, REPAIR, BATTERY;

	public static Kind softwareKind = Kind.valueOf(System.getProperty("kind", "TEXTMESSAGE").trim().toUpperCase());
}
