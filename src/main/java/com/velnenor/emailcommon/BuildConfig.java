package com.velnenor.emailcommon;

public final class BuildConfig {
}
