/*
 * Wraps a stream of cube entities and chains optional filtering, sorting, limiting and grouping
 * onto it. Each step replaces the held stream, so later steps work on the output of earlier ones
 * in the order they were chained. For example, limiting before sorting keeps a different set of
 * rows than sorting first. Null or out-of-range arguments leave the stream unchanged. withFields
 * consumes the stream at once to group it, and build or collectList hand back the result, which
 * can be consumed only once.
 */
package com.telbetix.kokos.cube.utils;

import com.telbetix.kokos.cube.model.CubeEntity;
import com.telbetix.kokos.cube.model.CubeField;
import com.telbetix.kokos.cube.model.Dimension;
import com.telbetix.kokos.cube.model.Filter;
import com.telbetix.kokos.cube.model.Measure;
import com.telbetix.kokos.cube.model.Order;
import com.telbetix.kokos.entities.model.EntityOav;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CubeEntityStreamBuilder {

    /**
     * Replaced by every step that changes it, so it always holds the latest stage of the pipeline.
     */
    private Stream<CubeEntity> dataStream;

    public CubeEntityStreamBuilder(Stream<CubeEntity> dataStream) {
        this.dataStream = dataStream;
    }

    public CubeEntityStreamBuilder withFilters(List<Filter> filters) {
        if (filters != null) {
            // Rows pass when CubeUtils.applyFilters accepts them, and an empty list accepts every
            // row.
            this.dataStream = this.dataStream.filter(entity -> CubeUtils.applyFilters(entity, filters));
        }
        return this;
    }

    public CubeEntityStreamBuilder withSorting(Order order) {
        if (order != null) {
            // sorted buffers the whole upstream before the first element moves on, so it cannot
            // run on an unbounded stream.
            this.dataStream = this.dataStream.sorted(new CubeEntityComparator(order));
        }
        return this;
    }

    public CubeEntityStreamBuilder withLimit(Integer maxEntries) {
        // Zero is allowed and yields an empty stream, while negative values are skipped because
        // Stream.limit rejects them.
        if (maxEntries != null && maxEntries >= 0) {
            this.dataStream = this.dataStream.limit(maxEntries);
        }
        return this;
    }

    /**
     * Replaces the rows with one entity per distinct dimension tuple.
     */
    public CubeEntityStreamBuilder withFields(List<CubeField> fields) {
        if (fields == null || fields.isEmpty()) {
            return this;
        }

        // Fields that are neither Dimension nor Measure are left out by both filters and so are
        // ignored.
        List<Dimension> dimensions = fields.stream()
                .filter(field -> field instanceof Dimension)
                .map(field -> (Dimension) field)
                .collect(Collectors.toList());

        List<Measure> measures = fields.stream()
                .filter(field -> field instanceof Measure)
                .map(field -> (Measure) field)
                .collect(Collectors.toList());

        // first, we group the data based on the dimensions
        Map<List<Object>, List<Object>> groupedData = this.dataStream.collect(
                Collectors.groupingBy(
                        computeDimensions(dimensions),
                        Collectors.<Object>toList() // each measure is aggregated over the group below
                ));

        // for each grouped element, we need to convert it back to a CubeEntity object
        Stream<CubeEntity> processedStream = groupedData.entrySet()
                .stream()
                .map(entry -> {
                    CubeEntity newEntity = new CubeEntity();

                    for (Dimension d : dimensions) {
                        // the group key holds one value per dimension, in dimension order
                        String value = (String) entry.getKey().get(dimensions.indexOf(d));
                        // Dimension values get two empty leading constructor arguments, while the
                        // measures below pass "NR" as the first one.
                        newEntity.setOav(d.getAttribute(), new EntityOav("", "", value));
                    }

                    for (Measure m : measures) {
                        // Each measure's aggregate as text, e.g. COUNT 3 gives "3" and SUM of 2
                        // and 5 gives "7.0".
                        newEntity.setOav(m.getAttribute(), new EntityOav("NR", "", String.valueOf(
                                entry.getValue().stream().collect(CubeUtils.getCollectorByMeasureFunction(m)))));
                    }

                    return newEntity;
                });

        // The grouped rows replace the input, so any sort or limit chained earlier shaped only the
        // grouping input; sort again after this step to order the groups.
        this.dataStream = processedStream;
        return this;
    }

    /**
     * Builds one entity's group key with one slot per dimension. A CONCAT dimension joins its
     * source values with no separator, e.g. ab and 12 give ab12. A function name other than CONCAT
     * leaves null in its slot.
     */
    private Function<? super CubeEntity, ? extends List<Object>> computeDimensions(List<Dimension> dimensions) {
        return entity -> dimensions.stream()
                .map(field -> {
                    Object fieldValue = null;

                    if (field.getFunctionToCompute() != null) {
                        // Special case in which a dimension requires to be computed under certain conditions (e.g. CONCAT of field1 and field2)
                        if (field.getFunctionToCompute().equals("CONCAT")) {
                            StringBuilder sb = new StringBuilder();
                            for (String s : field.getSourceFields()) {
                                sb.append(entity.getOav(s).getValue().toString());
                            }
                            fieldValue = sb.toString();
                        }
                    } else {
                        fieldValue = entity.getOav(field.getFieldToGroup()).getValue();
                    }

                    return fieldValue;
                })
                .collect(Collectors.toList());
    }

    /**
     * Returns the pipeline built so far; only grouping from withFields has already run, and the
     * rest runs when the caller applies a terminal operation.
     */
    public Stream<CubeEntity> build() {
        return this.dataStream;
    }

    public List<CubeEntity> collectList() {
        // Terminal step that consumes the stream, so the builder cannot produce results again
        // afterwards.
        return this.dataStream.collect(Collectors.toList());
    }
}
