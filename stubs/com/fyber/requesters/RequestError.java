// Stand-in for the Fyber SDK's RequestError (not served by any registry): why an ad request could not be made.
package com.fyber.requesters;

public enum RequestError {
    NULL_CONTEXT
}
