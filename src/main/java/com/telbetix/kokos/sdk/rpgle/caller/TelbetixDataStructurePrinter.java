/*
 * Gathers the pieces a service writes into one answer. Each write method is synchronized on the
 * printer, so service threads can write at once. The list writes append, while setup, scheda and
 * layout keep only the last value written. getDataStructure chooses the kind of answer by a fixed
 * precedence and then attaches the gathered extras. ServiceCaller calls it after the fallback
 * service returns, and only when no raw bytes were written.
 */
package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.kokos.sdk.model.data.TelbetixAction;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;
import com.telbetix.kokos.sdk.model.data.TelbetixFeedback;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;
import com.telbetix.kokos.sdk.model.data.TelbetixSetup;
import com.telbetix.kokos.sdk.model.data.TelbetixVariable;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers what a service writes, from any thread, and makes the answer of it: the scheda or
 * layout written, else a table when columns or rows were written, else a tree when nodes were,
 * else a feedback. Messages, the setup, the variables printed, the buttons and the actions go with
 * any of them.
 */
public class TelbetixDataStructurePrinter {

    private final List<TelbetixDataColumn> columns = new ArrayList<>();
    private final List<TelbetixDataRow> rows = new ArrayList<>();
    private final List<TelbetixDataNode> nodes = new ArrayList<>();
    private final List<TelbetixMessage> messages = new ArrayList<>();
    private final List<TelbetixVariable> variables = new ArrayList<>();
    private final List<TelbetixDataNode> buttons = new ArrayList<>();
    /**
     * Replaced by each writeSetup; stays null when none was written.
     */
    private TelbetixSetup setup;
    private final List<TelbetixAction> actions = new ArrayList<>();
    /**
     * A scheda or layout, once written, wins over any columns, rows or nodes written as well.
     */
    private TelbetixSch sch;
    private TelbetixLayout layout;

    public synchronized void writeDataColumn(TelbetixDataColumn column) {
        columns.add(column);
    }

    public synchronized void writeDataRow(TelbetixDataRow row) {
        rows.add(row);
    }

    public synchronized void writeDataNode(TelbetixDataNode node) {
        nodes.add(node);
    }

    public synchronized void writeMessage(TelbetixMessage message) {
        messages.add(message);
    }

    public synchronized void writeSetup(TelbetixSetup setup) {
        this.setup = setup;
    }

    /**
     * Appends, so a second call adds more buttons rather than replacing the first ones.
     */
    public synchronized void writeButtons(List<TelbetixDataNode> buttons) {
        this.buttons.addAll(buttons);
    }

    public synchronized void writeSch(TelbetixSch sch) {
        this.sch = sch;
    }

    public synchronized void writeLayout(TelbetixLayout layout) {
        this.layout = layout;
    }

    public synchronized void printVariable(TelbetixVariable variable) {
        variables.add(variable);
    }

    /**
     * The precedence is scheda, layout, table, tree, then feedback. For example, no columns, two
     * rows and three nodes give a table with an empty column list and the two rows, and the nodes
     * are dropped.
     */
    public TelbetixDataStructure getDataStructure() {
        TelbetixDataStructure structure;
        if (sch != null) {
            structure = sch;
        } else if (layout != null) {
            structure = layout;
        } else if (!columns.isEmpty() || !rows.isEmpty()) {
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
        // Messages and setup are set on every kind of answer, even when the list is empty or the
        // setup is null.
        structure.setMessages(messages);
        structure.setSetup(setup);
        // Variables, buttons and actions are set only when some were written; otherwise the
        // structure's own value is left alone.
        if (!variables.isEmpty()) {
            structure.setVariables(variables);
        }
        if (!buttons.isEmpty()) {
            structure.setButtons(buttons);
        }
        if (!actions.isEmpty()) {
            structure.setActions(actions);
        }
        return structure;
    }

    /**
     * Appends; actions go on the answer whatever its kind.
     */
    public synchronized void writeAction(TelbetixAction action) {
        actions.add(action);
    }
}
