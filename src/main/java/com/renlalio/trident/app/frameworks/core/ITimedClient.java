package com.renlalio.trident.app.frameworks.core;

/** Told by AppTimer when one of its timeouts falls due. */
public interface ITimedClient {
    void OnTimeout(Object payload);
}
