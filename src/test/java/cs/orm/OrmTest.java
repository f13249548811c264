/*
 * Exercises the ORM under Robolectric on a fresh database per test: storing, loading and deleting
 * owners with child collections, a tree made of one class, selection by key pairs, a unique index,
 * field conversions, a JSON round trip and reading from a raw cursor. Owner carries one field of
 * each supported kind and a CREATOR that copies raw column values into extra fields, so tests can
 * see what was actually written. The onStored hooks give children their parent's new id. setUp
 * clears the cache of known tables because static state outlives each test's database.
 */
package cs.orm;

import static org.junit.Assert.*;

import android.database.Cursor;

import cs.U;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import rs.selderix.print.DB;

@RunWith(RobolectricTestRunner.class)
public class OrmTest {
    public enum Kind { A, B, C }

    /**
     * Stored by its id(); the enums test expects the REF column to hold 42 for Ref(42).
     */
    @HasID
    public static class Ref {
        long _id;

        Ref(long id) {
            _id = id;
        }

        public long id() {
            return _id;
        }
    }

    /** Keeps "U:" before the text in the database. */
    public static class Prefixed implements FieldHelper {
        @Override
        public Object getFieldValue(Object obj, Field fld) throws Exception {
            return "U:" + fld.get(obj);
        }

        @Override
        public void setFieldValue(Object obj, Field fld, Object val) throws Exception {
            // substring(2) removes the two-character "U:" prefix added on writing.
            fld.set(obj, val.toString().substring(2));
        }
    }

    /**
     * Child row linked to its owner by OWNER_ID; it is also used as a plain object reference in
     * Owner.parent.
     */
    @DBTable(name = "ITEM")
    public static class Item extends DBObject {
        @DBField(name = "OWNER_ID")
        long ownerId;
        @DBField(name = "NAME")
        String name;

        public Item() {
        }

        Item(String name) {
            this.name = name;
        }
    }

    /**
     * The unique index on CODE makes a second store with the same code return false.
     */
    @DBTable(name = "OWNER", unique = "CODE")
    public static class Owner extends DBObject {
        /**
         * Reads the columns as stored, without conversion, so rawRef, rawParent and rawLabel show
         * the database values behind ref, parent and label.
         */
        public static final ClassCreator<Owner> CREATOR = new ClassCreator<Owner>() {
            @Override
            public Owner newInstance(Cursor c) {
                Owner o = new Owner();
                o.rawRef = c.getLong(c.getColumnIndex("REF"));
                o.rawParent = c.getLong(c.getColumnIndex("PARENT"));
                o.rawLabel = c.getString(c.getColumnIndex("LABEL"));
                return o;
            }
        };
        @DBField(name = "CODE")
        String code;
        /**
         * A non-null default lets the null-selection test tell a cleared note apart from the
         * default.
         */
        @DBField(name = "NOTE")
        String note = "-";
        @DBField(name = "KIND")
        Kind kind = Kind.A;
        @DBField(name = "REF")
        Ref ref;
        @DBField(name = "PARENT")
        Item parent;
        @DBField(name = "LABEL", getter = Prefixed.class, setter = Prefixed.class)
        String label = "x";
        @DBField(name = "DATA")
        byte[] data = {1, 2, 3};
        @DBField(name = "ACTIVE")
        boolean active;
        @DBCollection(linkField = "OWNER_ID", itemClass = Item.class)
        List<Item> items = new ArrayList<>();
        long rawRef, rawParent;
        String rawLabel;

        public Owner() {
        }

        Owner(String code) {
            this.code = code;
        }

        /**
         * Copies the owner's id into each item's OWNER_ID; the first test finds both items by
         * OWNER_ID only if these ids reach their rows.
         */
        @Override
        public void onStored() {
            for (Item i : items) {
                i.ownerId = id();
            }
        }
    }

    /**
     * A collection of its own class forms a tree, and roots keep parentId 0.
     */
    @DBTable(name = "NODE")
    public static class Node extends DBObject {
        @DBField(name = "PARENT_ID")
        long parentId;
        @DBField(name = "NAME")
        String name;
        @DBCollection(linkField = "PARENT_ID", itemClass = Node.class)
        List<Node> children = new ArrayList<>();

        public Node() {
        }

        Node(String name) {
            this.name = name;
        }

        @Override
        public void onStored() {
            for (Node n : children) {
                n.parentId = id();
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        OrmReset.reset();
    }

    @Test
    public void ownerWithCollectionIsSavedLoadedAndDeleted() throws Exception {
        Owner o = new Owner("a1");
        o.items.add(new Item("first"));
        o.items.add(new Item("second"));
        // A successful store returns true and assigns a positive id.
        assertTrue(o.store());
        assertTrue(o.id() > 0);
        List<Item> items = ORMHelper.loadAll(Item.class, U.pair("OWNER_ID", o.id()));
        assertEquals(2, items.size());

        Owner loaded = ORMHelper.load(Owner.class, U.pair("_id", o.id()));
        assertEquals("a1", loaded.code);
        assertEquals(2, loaded.items.size());
        loaded.items.remove(0);
        // Storing again after removing an item deletes the dropped row, leaving only "second".
        assertTrue(loaded.store());
        items = ORMHelper.loadAll(Item.class);
        assertEquals(1, items.size());
        assertEquals("second", items.get(0).name);
        assertEquals(1, ORMHelper.loadAll(Owner.class).size());

        // Deleting the owner also removes its remaining items.
        assertTrue(loaded.delete());
        assertTrue(ORMHelper.loadAll(Owner.class).isEmpty());
        assertTrue(ORMHelper.loadAll(Item.class).isEmpty());
        assertTrue("never stored counts as deleted", new Owner("b").delete());
    }

    @Test
    public void treeOfOneClassIsSavedAndLoaded() throws Exception {
        Node root = new Node("root");
        root.children.add(new Node("leaf"));
        assertTrue(root.store());
        assertTrue(new Node("other root").store());
        // Both roots have PARENT_ID 0 and the leaf has the root's id, so the count is 2.
        assertEquals(2, ORMHelper.loadAll(Node.class, U.pair("PARENT_ID", 0)).size());
        Node loaded = ORMHelper.load(Node.class, U.pair("NAME", "root"));
        assertEquals("leaf", loaded.children.get(0).name);
        // Loading recurses through the collection and stops at a node with no child rows.
        assertTrue(loaded.children.get(0).children.isEmpty());
    }

    @Test
    public void keyPairsSelectByValueLikeAndNull() throws Exception {
        new Owner("ab1").store();
        Owner noNote = new Owner("ab2");
        noNote.note = null;
        noNote.store();
        new Owner("cd").store();
        assertEquals(3, ORMHelper.loadAll(Owner.class).size());
        // A value containing % is matched with LIKE, so "ab%" selects ab1 and ab2 but not cd.
        assertEquals(2, ORMHelper.loadAll(Owner.class, U.pair("CODE", "ab%")).size());
        assertEquals("cd", ORMHelper.loadAll(Owner.class, U.pair("CODE", "cd")).get(0).code);
        // A null value selects rows whose column is NULL, which is only ab2.
        List<Owner> nulls = ORMHelper.loadAll(Owner.class, U.pair("NOTE", null));
        assertEquals(1, nulls.size());
        assertEquals("ab2", nulls.get(0).code);
        // Several pairs must all match: ab2 fails the note check, so one row remains.
        assertEquals(1, ORMHelper.loadAll(Owner.class, U.pair("CODE", "ab%"), U.pair("NOTE", "-")).size());
        // With no matching row, load returns null.
        assertNull(ORMHelper.load(Owner.class, U.pair("CODE", "zz")));
    }

    @Test
    public void uniqueIndexRefusesDuplicate() {
        assertTrue(new Owner("same").store());
        // The rejected duplicate leaves the table with one row.
        assertFalse(new Owner("same").store());
        assertEquals(1, ORMHelper.loadAll(Owner.class).size());
    }

    @Test
    public void enumsReferencesCreatorAndCustomField() throws Exception {
        Item parent = new Item("parent");
        parent.store();
        Owner o = new Owner("e");
        o.kind = Kind.C;
        o.ref = new Ref(42);
        o.parent = parent;
        o.label = "метка";
        o.store();
        Owner loaded = ORMHelper.load(Owner.class, U.pair("CODE", "e"));
        assertEquals(Kind.C, loaded.kind);
        // The reference columns hold Ref.id() and the Item's id, and LABEL holds the text with its
        // prefix.
        assertEquals(42, loaded.rawRef);
        assertEquals(parent.id(), loaded.rawParent);
        assertEquals("U:метка", loaded.rawLabel);
        assertEquals("метка", loaded.label);
    }

    @Test
    public void jsonRoundTripAndReadFromCursor() throws Exception {
        Owner o = new Owner("j");
        o.kind = Kind.B;
        o.data = new byte[] {7, 8, 9};
        o.ref = new Ref(5);
        o.parent = new Item("p");
        o.items.add(new Item("child"));
        o.note = null;
        o.active = true;
        JSONObject json = ORMHelper.toJSON(o);
        // The enum is written by ordinal, so B becomes 1.
        assertEquals(1, json.getInt("KIND"));
        assertEquals("U:x", json.getString("LABEL"));
        assertEquals(5, json.getLong("REF"));
        Owner copy = new Owner();
        ORMHelper.readJSON(copy, new JSONObject(json.toString()));
        assertEquals("j", copy.code);
        assertEquals(Kind.B, copy.kind);
        assertEquals("x", copy.label);
        // note was null in o, yet copy keeps its own default "-", so a null value does not
        // overwrite the field.
        assertEquals("-", copy.note);
        assertTrue(copy.active);
        assertArrayEquals(new byte[] {7, 8, 9}, copy.data);
        // The items collection travels inside the JSON and is rebuilt on reading.
        assertEquals("child", copy.items.get(0).name);

        o.store();
        Cursor c = new DB(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery("SELECT * FROM OWNER", null);
        assertTrue(c.moveToFirst());
        Owner read = new Owner();
        // read fills an existing object from the cursor's current row and also loads its
        // collection from the database.
        assertTrue(ORMHelper.read(read, c));
        c.close();
        assertEquals("j", read.code);
        assertEquals(o.id(), read.id());
        assertArrayEquals(new byte[] {7, 8, 9}, read.data);
        assertTrue(read.active);
        assertEquals(1, read.items.size());
        // A null object and cursor are refused with false.
        assertFalse(ORMHelper.read(null, null));
    }
}
