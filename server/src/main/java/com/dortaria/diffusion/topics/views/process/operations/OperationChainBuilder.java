package com.dortaria.diffusion.topics.views.process.operations;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.json.JSONPatcher;
import com.dortaria.diffusion.topics.views.process.InvalidProcessException;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * Builds an {@link OperationChain} from its operations, in order. A chain whose operations are all static has its
 * patch compiled once; otherwise the patch is calculated for each value.
 */
@NotThreadSafe
public final class OperationChainBuilder {

    private final List<Operation> theOperations = new ArrayList<>();

    /**
     * Add an operation.
     *
     * @param operation the operation
     * @throws InvalidProcessException if {@code continue} would be combined with other operations
     */
    public void add(Operation operation) throws InvalidProcessException {
        final boolean continues = operation == ContinueOperation.INSTANCE;
        if (!theOperations.isEmpty() && (continues || theOperations.contains(ContinueOperation.INSTANCE))) {
            throw new InvalidProcessException("continue cannot be combined with other operations");
        }
        theOperations.add(operation);
    }

    /**
     * @param patcher applies JSON patches
     * @return the chain
     */
    public OperationChain build(JSONPatcher patcher) {
        final Operation[] operations = theOperations.toArray(new Operation[0]);
        if (theOperations.contains(ContinueOperation.INSTANCE)) {
            return new ContinueChain(operations);
        }
        for (Operation operation : operations) {
            if (!(operation instanceof StaticOperation)) {
                return new DynamicOperationChain(patcher, operations);
            }
        }
        return new StaticOperationChain(patcher, operations);
    }

    /**
     * The chain of the {@code continue} operation, which passes the value on unchanged.
     */
    @Immutable
    private static final class ContinueChain extends AbstractOperationChain {

        ContinueChain(Operation[] operations) {
            super(operations);
        }

        @Override
        public CborIndex.Cursor process(CborIndex.Cursor cursor) {
            return cursor;
        }
    }
}
