// Stand-in for the game engine's player activity (the engine is not rebuilt here): the app's
// launcher, and the Activity that the game's scripts hand to the library's calls.
package engine.player;

import android.app.Activity;

public class PlayerActivity extends Activity {
}
