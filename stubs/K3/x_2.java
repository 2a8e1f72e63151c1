package K3;

import java.util.AbstractList;
import java.util.Collection;
import java.util.List;

/** Stand-in for the immutable list that the media engine uses, under the minified name the project uses. */
public final class x_2<E> extends AbstractList<E> {
  private final List<E> items;

  public x_2(Collection<? extends E> items) {
    this.items = List.copyOf(items);
  }

  @Override
  public E get(int index) {
    return items.get(index);
  }

  @Override
  public int size() {
    return items.size();
  }
}
