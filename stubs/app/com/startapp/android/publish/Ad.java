// Stand-in for the StartApp SDK's Ad, not the real SDK; the stand-in never has an ad.
package com.startapp.android.publish;

public class Ad {
}
