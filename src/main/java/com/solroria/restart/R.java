package com.solroria.restart;

public final class R {
    private R() {
    }
}
