package com.dortaria.diffusion.utils.chain;

/**
 * The base class of the links that {@link ChainBuilder} generates. Each link holds a delegate and
 * the next link, and its generated subclass implements the accessors of both.
 */
public abstract class AbstractChain {

    /**
     * @return the delegate of this link
     */
    @SuppressWarnings("checkstyle:methodname")
    protected abstract Object _delegate();

    /**
     * @return the next link, or null for the last
     */
    @SuppressWarnings("checkstyle:methodname")
    protected abstract Object _next();

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Chain[");
        Object link = this;
        String separator = "";
        while (link instanceof AbstractChain) {
            sb.append(separator).append(((AbstractChain) link)._delegate());
            separator = " -> ";
            link = ((AbstractChain) link)._next();
        }
        if (link != null) {
            sb.append(separator).append(link);
        }
        return sb.append(']').toString();
    }
}
