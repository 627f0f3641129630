/**
 * The store and filter of the VOICEMAIL kind.
 */
public class PDBVM extends PDB {
}
