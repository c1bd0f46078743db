// Stand-in for the Fyber SDK's AdFormat (not served by any registry): the kind of ad a request was for.
package com.fyber.ads;

public enum AdFormat {
    REWARDED_VIDEO
}
