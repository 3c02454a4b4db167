package com.sec.location.nsflp2;

public final class BuildConfig {
}
