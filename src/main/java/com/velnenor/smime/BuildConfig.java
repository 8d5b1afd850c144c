package com.velnenor.smime;

public final class BuildConfig {
}
