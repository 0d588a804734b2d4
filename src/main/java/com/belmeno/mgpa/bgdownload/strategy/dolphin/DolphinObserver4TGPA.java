package com.belmeno.mgpa.bgdownload.strategy.dolphin;

/**
 * Local mirror of the Dolphin loader's observer, handed to it through Reflect.as.
 */
public interface DolphinObserver4TGPA {
}
