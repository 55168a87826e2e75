package com.welrania.utils.data;

/**
 * Identifier typed by the kind of object it identifies. Equality is that of the id string.
 */
public final class TId<T> {

	private final String id;

	private TId(String id) {
		this.id = id;
	}

	public static <T> TId<T> create(String id) {
		return new TId<>(id);
	}

	@Override
	public boolean equals(Object obj) {
		return this == obj || (obj instanceof TId && this.id.equals(((TId<?>) obj).id));
	}

	@Override
	public int hashCode() {
		return this.id.hashCode();
	}

	@Override
	public String toString() {
		return this.id;
	}
}
