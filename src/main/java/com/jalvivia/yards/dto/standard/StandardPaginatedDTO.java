/*
 * Generic page of results: a total count, a Link pair of previous/next page strings, and the
 * results list, all set once by the public constructor and read through getters only.
 */
package com.jalvivia.yards.dto.standard;

import java.util.List;

public class StandardPaginatedDTO<T> {

    private int count;
    private Link links;
    private List<T> results;

    /**
     * Private no-argument constructor, so outside code has to use the three-argument one.
     */
    @SuppressWarnings("unused")
    private StandardPaginatedDTO() { }

    public StandardPaginatedDTO(int count, Link links, List<T> results) {
        this.count = count;
        this.links = links;
        this.results = results;
    }

    public int getCount() {
        return count;
    }

    public Link getLinks() {
        return links;
    }

    public List<T> getResults() {
        return results;
    }

    /**
     * Both Link constructors are private, so code outside StandardPaginatedDTO can't create a Link
     * with new; it can only read previous and next.
     */
    public static class Link {

        private String previous;
        private String next;

        @SuppressWarnings("unused")
        private Link() { }

        @SuppressWarnings("unused")
        private Link(String previous, String next) {
            this.previous = previous;
            this.next = next;
        }

        @SuppressWarnings("unused")
        public String getPrevious() {
            return previous;
        }

        public String getNext() {
            return next;
        }
    }
}
