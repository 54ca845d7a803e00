// Stand-in for the Google AdMob SDK; shows no ads.
package com.google.ads;

public class AdRequest {
}
