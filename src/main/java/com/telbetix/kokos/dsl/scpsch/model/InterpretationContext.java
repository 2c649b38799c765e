/*
 * Holds the mutable state that statement interpreters read and change while one scheda is built,
 * shared by reference across all of them. It starts with an empty scheda, an empty button list and
 * an empty queue, with the other references null and the sub id zero until set; getters return the
 * fields themselves, not copies, so changes made through them are seen by every interpreter.
 */
package com.telbetix.kokos.dsl.scpsch.model;

import com.telbetix.kokos.dsl.config.TelbetixVariableManager;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.data.SchSection;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * What the statements of one scheda share: the scheda being built, the section and component the
 * next statements fill, the buttons being gathered, the lines queued by statements and the lines
 * still to read.
 */
public class InterpretationContext {

    private TelbetixVariableManager variableManager;
    private App executionApp;
    private ScpSch scpsch;
    /**
     * Replaced by setTelbetixSch; getSectionsMap always reads whichever scheda is current.
     */
    private TelbetixSch telbetixSch = new TelbetixSch();
    /**
     * Final, so the same queue lives for the whole context; callers consume it through
     * getNewLines.
     */
    private final LinkedList<String> newLines = new LinkedList<>();
    private List<String> remainingLines;
    private String currentSectionName;
    private int currentSubId;
    private ArrayList<TelbetixDataNode> buttons = new ArrayList<>();

    public TelbetixVariableManager getVariableManager() {
        return variableManager;
    }

    public void setVariableManager(TelbetixVariableManager variableManager) {
        this.variableManager = variableManager;
    }

    public App getExecutionApp() {
        return executionApp;
    }

    public void setExecutionApp(App executionApp) {
        this.executionApp = executionApp;
    }

    public ScpSch getScpsch() {
        return scpsch;
    }

    public void setScpsch(ScpSch scpsch) {
        this.scpsch = scpsch;
    }

    public TelbetixSch getTelbetixSch() {
        return telbetixSch;
    }

    public void setTelbetixSch(TelbetixSch telbetixSch) {
        this.telbetixSch = telbetixSch;
    }

    public List<String> getNewLines() {
        return newLines;
    }

    /**
     * Queues lines to be read next, before those already queued.
     */
    public void addNewLines(List<String> lines) {
        // Inserting at index 0 puts the given lines, in their own order, ahead of the queue: with
        // [c] queued, adding [a, b] yields [a, b, c].
        newLines.addAll(0, lines);
    }

    public List<String> getRemainingLines() {
        return remainingLines;
    }

    /**
     * Stored as given, not copied, so later changes the caller makes to this list are seen here.
     */
    public void setRemainingLines(List<String> remainingLines) {
        this.remainingLines = remainingLines;
    }

    /**
     * The scheda's sections by id.
     */
    public Map<String, SchSection> getSectionsMap() {
        return telbetixSch.getSections();
    }

    public String getCurrentSectionName() {
        return currentSectionName;
    }

    public void setCurrentSectionName(String currentSectionName) {
        this.currentSectionName = currentSectionName;
    }

    public int getCurrentSubId() {
        return currentSubId;
    }

    public void setCurrentSubId(int currentSubId) {
        this.currentSubId = currentSubId;
    }

    /**
     * The live list, so interpreters may add buttons to it directly; setButtons swaps in another
     * list.
     */
    public ArrayList<TelbetixDataNode> getButtons() {
        return buttons;
    }

    public void setButtons(ArrayList<TelbetixDataNode> buttons) {
        this.buttons = buttons;
    }
}
