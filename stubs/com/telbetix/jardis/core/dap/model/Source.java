// Stand-in for the debug adapter's source: a source file the debugger client and the adapter talk
// about, known here by its path.
package com.telbetix.jardis.core.dap.model;

public class Source {

    private final String path;

    public Source(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
