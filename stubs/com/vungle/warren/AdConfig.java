// Stand-in for the Vungle SDK's AdConfig (not served by any registry): the play options of an ad (the program passes none).
package com.vungle.warren;

public class AdConfig {
}
