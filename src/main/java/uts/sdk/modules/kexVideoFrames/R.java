package uts.sdk.modules.kexVideoFrames;

public final class R {
    private R() {}
}
