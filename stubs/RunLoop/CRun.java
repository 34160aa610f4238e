// Stand-in for the game engine runtime, which is not part of this project: the running frame.
package RunLoop;

public class CRun {
}
