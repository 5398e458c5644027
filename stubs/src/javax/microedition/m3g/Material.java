// Stand-in for the phone's JSR-184 (M3G) implementation, holding only what the game calls.
package javax.microedition.m3g;

// Only the type of Appearance.setMaterial's parameter.
public class Material extends Object3D {
}
