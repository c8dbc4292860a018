/* Stand-in of the Tango SDK's native library: HelloCpp loads it first; the game's stand-in needs
 * nothing from it, so it holds nothing. */
int tango_sdk_stand_in;
