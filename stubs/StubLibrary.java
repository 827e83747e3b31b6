/**
 * Stand-in library for the stand-in game: the one class the game loads from its class path.
 */
public class StubLibrary {
	public static String greeting() {
		return "stand-in library loaded";
	}
}
