/*
 * Set of events to send together, built through its Builder with an optional flag that asks for an
 * app view.
 */
package com.galravo.Syshelper.GoogleAnalytics;

import java.util.HashSet;

/**
 * The event classes here do not override equals, so the set stores two events with identical
 * fields separately; only the same instance added twice is kept once.
 */
public class EventsMap extends HashSet<IEvent> {
    
    private boolean createAppView = false;

    /**
     * Protected, so outside the package and its subclasses instances come from Builder.
     */
    protected EventsMap(){
        super();
    }
    
    public static class Builder{
        
        private final EventsMap map;
        
        public Builder(){
            map = new EventsMap();
        }
        
        public Builder add(IEvent event){
            map.add(event);
            return this;
        }
        
        public Builder createAppView(){
            map.createAppView = true;
            return this;
        }
                
        /**
         * Returns the builder's own map, not a copy, so later add calls on this builder still
         * change it.
         */
        public EventsMap build(){
            return map;
        }
    }
}
