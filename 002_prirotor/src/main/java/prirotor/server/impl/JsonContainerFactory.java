package prirotor.server.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;

/**
 * Object containers for JSON parsing.
 *
 */
public final class JsonContainerFactory implements ContainerFactory {

    /**
     * Returns new arraylist object container.
     *
     * @return Arraylist object.
     */
    @Override
    public List<Object> creatArrayContainer() {
        return new ArrayList<>();
    }

    /**
     * Returns new hashmap object container.
     *
     * @return Hashmap object.
     */
    @Override
    public Map<String, Object> createObjectContainer() {
        return new HashMap<>();
    }
}
