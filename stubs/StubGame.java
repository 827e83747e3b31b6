/**
 * Stand-in for the game client (not the real game): the launcher starts it as the game. It prints
 * the arguments it got and its class path, loads one class from the stand-in library, so that a
 * wrong class path fails, prints one line to standard error and exits 0.
 */
public class StubGame {
	public static void main(String[] args) {
		System.out.println("arguments: " + String.join(" ", args));
		System.out.println("class path: " + System.getProperty("java.class.path"));
		System.out.println(StubLibrary.greeting());
		System.err.println("stand-in game: a line on standard error");
	}
}
