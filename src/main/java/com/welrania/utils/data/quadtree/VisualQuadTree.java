package com.welrania.utils.data.quadtree;

import com.welrania.utils.data.coords.CoordUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A quad tree of points for nearest-object and radius queries. A cell splits into four when it
 * holds more than MAX_ENTRIES objects. Objects outside the bounds given to the constructor stay in
 * the root cell, where every query looks at them.
 */
public class VisualQuadTree<T> {

	public interface ObjectAdaptor<T> {

		double getX(T object);

		double getY(T object);

	}

	private static final int MAX_ENTRIES = 32;
	/** Limits the splitting of cells full of objects at one place. */
	private static final int MAX_DEPTH = 32;

	private final ObjectAdaptor<T> adaptor;
	private final Cell<T> root;

	public VisualQuadTree(double minX, double minY, double maxX, double maxY, ObjectAdaptor<T> adaptor) {
		this.adaptor = adaptor;
		this.root = new Cell<>(minX, minY, maxX, maxY, 0);
	}

	public void put(T object) {
		put(root, object);
	}

	private void put(Cell<T> cell, T object) {
		double x = adaptor.getX(object);
		double y = adaptor.getY(object);
		while (cell.children != null && cell.contains(x, y)) {
			cell = cell.children[cell.quadrant(x, y)];
		}
		cell.objects.add(object);
		if (cell.children == null && cell.objects.size() > MAX_ENTRIES && cell.depth < MAX_DEPTH) {
			cell.split();
			List<T> objects = cell.objects;
			cell.objects = new ArrayList<>();
			for (T o : objects) {
				put(cell, o);
			}
		}
	}

	/** Returns the object nearest to the point, or null when the tree is empty. */
	public T getNearest(double x, double y) {
		T nearest = null;
		double nearestDistance = Double.POSITIVE_INFINITY;
		ArrayDeque<Cell<T>> cells = new ArrayDeque<>();
		cells.push(root);
		while (!cells.isEmpty()) {
			Cell<T> cell = cells.pop();
			if (cell != root && cell.distance(x, y) >= nearestDistance) {
				continue;
			}
			for (T o : cell.objects) {
				double distance = CoordUtils.calcDistance(x, y, adaptor.getX(o), adaptor.getY(o));
				if (distance < nearestDistance) {
					nearest = o;
					nearestDistance = distance;
				}
			}
			cell.pushChildren(cells, x, y);
		}
		return nearest;
	}

	/** Returns every object at most the given distance from the point, as an ArrayList. */
	public Collection<T> getNearest(double x, double y, double distance) {
		ArrayList<T> found = new ArrayList<>();
		ArrayDeque<Cell<T>> cells = new ArrayDeque<>();
		cells.push(root);
		while (!cells.isEmpty()) {
			Cell<T> cell = cells.pop();
			if (cell != root && cell.distance(x, y) > distance) {
				continue;
			}
			for (T o : cell.objects) {
				if (CoordUtils.calcDistance(x, y, adaptor.getX(o), adaptor.getY(o)) <= distance) {
					found.add(o);
				}
			}
			cell.pushChildren(cells, x, y);
		}
		return found;
	}

	private static final class Cell<T> {

		final double minX, minY, maxX, maxY, midX, midY;
		final int depth;
		List<T> objects = new ArrayList<>();
		/** Null until the cell splits; indexed by quadrant. */
		Cell<T>[] children = null;

		Cell(double minX, double minY, double maxX, double maxY, int depth) {
			this.minX = minX;
			this.minY = minY;
			this.maxX = maxX;
			this.maxY = maxY;
			this.midX = (minX + maxX) / 2;
			this.midY = (minY + maxY) / 2;
			this.depth = depth;
		}

		boolean contains(double x, double y) {
			return x >= minX && x <= maxX && y >= minY && y <= maxY;
		}

		int quadrant(double x, double y) {
			return (x < midX ? 0 : 1) + (y < midY ? 0 : 2);
		}

		@SuppressWarnings("unchecked")
		void split() {
			children = new Cell[] { new Cell<>(minX, minY, midX, midY, depth + 1),
					new Cell<>(midX, minY, maxX, midY, depth + 1), new Cell<>(minX, midY, midX, maxY, depth + 1),
					new Cell<>(midX, midY, maxX, maxY, depth + 1) };
		}

		/** The distance to the nearest point of the cell, computed like the object distances. */
		double distance(double x, double y) {
			return CoordUtils.calcDistance(x, y, Math.max(minX, Math.min(maxX, x)), Math.max(minY, Math.min(maxY, y)));
		}

		/** Pushes the children so that the one holding the point comes off the stack first. */
		void pushChildren(ArrayDeque<Cell<T>> cells, double x, double y) {
			if (children != null) {
				int q = quadrant(x, y);
				cells.push(children[q ^ 3]);
				cells.push(children[q ^ 1]);
				cells.push(children[q ^ 2]);
				cells.push(children[q]);
			}
		}

	}

}
