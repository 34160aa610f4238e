// Stand-in for the game engine runtime, which is not part of this project.
package Services;

public class CFontInfo {
}
