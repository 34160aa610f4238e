// Stand-in for the game engine runtime, which is not part of this project.
package Conditions;

public class CCndExtension {
}
