package com.welrania.utils.data.areaquadtree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * A loose quad tree of objects that cover an area, for nearest-object queries. An object sits in the
 * smallest cell whose bounds, widened by half their size on each side, hold the object's bounds, so
 * objects crossing the middle of a cell don't pile up in it. A cell splits into four when it holds
 * more than maxEntriesPerNode objects. Objects outside the bounds given to the constructor can stay
 * in the root cell.
 */
public class VisualAreaQuadTree<T> {

	/**
	 * calcDistance ranks the objects. It must not be less than 99 % of the distance from the point
	 * to the object's bounds, which the search uses to pass over cells and objects.
	 */
	public interface ObjectAdaptor<T> {

		Rect getBounds(T object);

		double calcDistance(double x, double y, T object);

	}

	public static class Rect {

		public final double minX, minY, maxX, maxY;

		public Rect(double minX, double minY, double maxX, double maxY) {
			this.minX = minX;
			this.minY = minY;
			this.maxX = maxX;
			this.maxY = maxY;
		}

		boolean contains(Rect r) {
			return r.minX >= minX && r.maxX <= maxX && r.minY >= minY && r.maxY <= maxY;
		}

		double distance(double x, double y) {
			double dx = Math.max(0, Math.max(minX - x, x - maxX));
			double dy = Math.max(0, Math.max(minY - y, y - maxY));
			return Math.sqrt(dx * dx + dy * dy);
		}

	}

	/** See ObjectAdaptor: bound distances are scaled by this before they are compared. */
	private static final double SLACK = 0.99;
	/** Limits the splitting of cells full of objects at one place. */
	private static final int MAX_DEPTH = 32;

	private final ObjectAdaptor<T> adaptor;
	private final int maxEntriesPerNode;
	private final Cell<T> root;

	public VisualAreaQuadTree(double minX, double minY, double maxX, double maxY, ObjectAdaptor<T> adaptor,
			int maxEntriesPerNode) {
		this.adaptor = adaptor;
		this.maxEntriesPerNode = maxEntriesPerNode;
		this.root = new Cell<>(new Rect(minX, minY, maxX, maxY), 0);
	}

	public void put(T object) {
		put(root, new Entry<>(object, adaptor.getBounds(object)));
	}

	private void put(Cell<T> cell, Entry<T> entry) {
		Cell<T> child;
		while ((child = cell.childFor(entry.bounds)) != null) {
			cell = child;
		}
		cell.entries.add(entry);
		if (cell.children == null && cell.entries.size() > maxEntriesPerNode && cell.depth < MAX_DEPTH) {
			cell.split();
			List<Entry<T>> entries = cell.entries;
			cell.entries = new ArrayList<>();
			for (Entry<T> e : entries) {
				put(cell, e);
			}
		}
	}

	/** Returns the object with the smallest calcDistance to the point, or null when the tree is empty. */
	public T getNearest(double x, double y) {
		T nearest = null;
		double nearestDistance = Double.POSITIVE_INFINITY;
		ArrayDeque<Cell<T>> cells = new ArrayDeque<>();
		cells.push(root);
		while (!cells.isEmpty()) {
			Cell<T> cell = cells.pop();
			if (cell != root && cell.looseBounds.distance(x, y) * SLACK >= nearestDistance) {
				continue;
			}
			for (Entry<T> e : cell.entries) {
				if (e.bounds.distance(x, y) * SLACK < nearestDistance) {
					double distance = adaptor.calcDistance(x, y, e.object);
					if (distance < nearestDistance) {
						nearest = e.object;
						nearestDistance = distance;
					}
				}
			}
			if (cell.children != null) {
				// The child holding the point comes off the stack first.
				int q = cell.quadrant(x, y);
				cells.push(cell.children[q ^ 3]);
				cells.push(cell.children[q ^ 1]);
				cells.push(cell.children[q ^ 2]);
				cells.push(cell.children[q]);
			}
		}
		return nearest;
	}

	private static final class Entry<T> {

		final T object;
		final Rect bounds;

		Entry(T object, Rect bounds) {
			this.object = object;
			this.bounds = bounds;
		}
	}

	private static final class Cell<T> {

		final Rect bounds;
		/** The bounds widened by half their size on each side: an object fits when inside these. */
		final Rect looseBounds;
		final double midX, midY;
		final int depth;
		List<Entry<T>> entries = new ArrayList<>();
		/** Null until the cell splits; indexed by quadrant. */
		Cell<T>[] children = null;

		Cell(Rect bounds, int depth) {
			this.bounds = bounds;
			double dx = (bounds.maxX - bounds.minX) / 2;
			double dy = (bounds.maxY - bounds.minY) / 2;
			this.looseBounds = new Rect(bounds.minX - dx, bounds.minY - dy, bounds.maxX + dx, bounds.maxY + dy);
			this.midX = bounds.minX + dx;
			this.midY = bounds.minY + dy;
			this.depth = depth;
		}

		int quadrant(double x, double y) {
			return (x < midX ? 0 : 1) + (y < midY ? 0 : 2);
		}

		/** The child whose loose bounds hold the rectangle, chosen by the rectangle's centre. */
		Cell<T> childFor(Rect r) {
			if (children == null) {
				return null;
			}
			Cell<T> child = children[quadrant((r.minX + r.maxX) / 2, (r.minY + r.maxY) / 2)];
			return child.looseBounds.contains(r) ? child : null;
		}

		@SuppressWarnings("unchecked")
		void split() {
			Rect b = bounds;
			children = new Cell[] { new Cell<>(new Rect(b.minX, b.minY, midX, midY), depth + 1),
					new Cell<>(new Rect(midX, b.minY, b.maxX, midY), depth + 1),
					new Cell<>(new Rect(b.minX, midY, midX, b.maxY), depth + 1),
					new Cell<>(new Rect(midX, midY, b.maxX, b.maxY), depth + 1) };
		}

	}

}
