/*
 * Mutable record of an attached debug target: its name, job id and state. The getters substitute
 * "" and detached for unset values, so callers never get null from them. toString prints the raw
 * fields, which can show null.
 */
package com.telbetix.jardis.jariko.dap.handler;

class DebugAttachedState {

    private String name;
    private String jobId;
    private AttachedState attachedState;

    DebugAttachedState() { }

    String getName() {
        return name == null ? "" : name;
    }

    void setName(String name) {
        this.name = name;
    }

    String getJobId() {
        return jobId == null ? "" : jobId;
    }

    void setJobId(String jobId) {
        this.jobId = jobId;
    }

    AttachedState getAttachedState() {
        return attachedState == null ? AttachedState.detached : attachedState;
    }

    void setAttachedState(AttachedState attachedState) {
        this.attachedState = attachedState;
    }

    @Override
    public String toString() {
        // Reads the fields directly rather than through the getters, so unset values appear as
        // null here.
        return "AttachedProgram{" +
                "name='" + name + '\'' +
                ", jobId='" + jobId + '\'' +
                ", attachedProgramState=" + attachedState +
                '}';
    }
}
