package tw.mivetra.easyreader.ui.novel;

import java.util.function.Supplier;

/** WebEngine's looper wait for tests of other packages. */
public final class WebEngineAccess {
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        return WebEngine.await(value);
    }
}
