// Stand-in for an application that Run.jar brings up to date and starts
// (the real applications are outside this repo): prints its arguments.
public class Eco {

	public static void main(String[] args) {
		System.out.println("Eco: " + String.join(" ", args));
	}
}
