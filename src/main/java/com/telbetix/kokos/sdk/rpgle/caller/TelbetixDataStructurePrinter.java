package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.kokos.sdk.model.data.TelbetixAction;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;
import com.telbetix.kokos.sdk.model.data.TelbetixFeedback;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.data.TelbetixSetup;
import com.telbetix.kokos.sdk.model.data.TelbetixVariable;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers what a service writes and makes the answer of it: a table when columns or rows were
 * written, else a tree when nodes were, else a feedback. Messages, the setup, the variables
 * printed, the buttons and the actions go with any of them.
 */
public class TelbetixDataStructurePrinter {

    private final List<TelbetixDataColumn> columns = new ArrayList<>();
    private final List<TelbetixDataRow> rows = new ArrayList<>();
    private final List<TelbetixDataNode> nodes = new ArrayList<>();
    private final List<TelbetixMessage> messages = new ArrayList<>();
    private final List<TelbetixVariable> variables = new ArrayList<>();
    private TelbetixSetup setup;
    private final List<TelbetixDataNode> buttons = new ArrayList<>();
    private final List<TelbetixAction> actions = new ArrayList<>();

    public void writeDataColumn(TelbetixDataColumn column) {
        columns.add(column);
    }

    public void writeDataRow(TelbetixDataRow row) {
        rows.add(row);
    }

    public void writeDataNode(TelbetixDataNode node) {
        nodes.add(node);
    }

    public void writeMessage(TelbetixMessage message) {
        messages.add(message);
    }

    public void writeSetup(TelbetixSetup setup) {
        this.setup = setup;
    }

    public void printVariable(TelbetixVariable variable) {
        variables.add(variable);
    }

    public TelbetixDataStructure getDataStructure() {
        TelbetixDataStructure structure;
        if (!columns.isEmpty() || !rows.isEmpty()) {
            TelbetixDataTable table = new TelbetixDataTable();
            table.setColumns(columns);
            table.setRows(rows);
            structure = table;
        } else if (!nodes.isEmpty()) {
            TelbetixDataTree tree = new TelbetixDataTree();
            tree.setChildren(nodes);
            structure = tree;
        } else {
            structure = new TelbetixFeedback();
        }
        structure.setMessages(messages);
        structure.setSetup(setup);
        structure.setVariables(variables.isEmpty() ? null : variables);
        structure.setButtons(buttons.isEmpty() ? null : buttons);
        structure.setActions(actions.isEmpty() ? null : actions);
        return structure;
    }

    public void writeButtons(List<TelbetixDataNode> buttons) {
        this.buttons.addAll(buttons);
    }

    public void writeAction(TelbetixAction action) {
        actions.add(action);
    }
}
