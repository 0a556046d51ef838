/*
 * Reads a class's classblock out of the dump's address space at fixed byte offsets and answers
 * questions about its fields, methods, superclass and static references. Field lookups walk the
 * declared fieldblock table, whose start and count come from the classblock, and small fb* helpers
 * decode each fieldblock's flags, name and value slot. Some results are cached in instance fields
 * on first call, such as static references, object offsets, superclass and reference-subclass
 * status. Two statics remember which instance is java/lang/Class and which is java/lang/String.
 * Primitive array classes are created lazily from a 16-entry name table that the static
 * initializer fills.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.CType;
import com.ibm.jvm.util.IntegerArray;

import java.lang.reflect.Modifier;

public class HeapClass extends Base {

  Jvm                jvm;
  /**
   * Classblock address in the dump. Only the first constructor sets it; the other two leave it 0,
   * and getAddress asserts against that.
   */
  int                address;
  String             type;
  String             name;
  /**
   * Filled by staticReferences(): null until the first call, then an array that is empty when no
   * static reference is found.
   */
  int[]              staticReferences;
  AddressSpace       space;
  /**
   * Set by the first isJavaLangClass call made on an instance named java/lang/Class. Later calls
   * compare by identity against it.
   */
  static HeapClass   javaLangClass;
  static HeapClass   javaLangString;
  /**
   * This flag and doneSuperClassCheck record that the lookup has run, so a cached false or null
   * result is not recomputed.
   */
  boolean            doneReferenceCheck;
  boolean            isInstanceOfReference;
  boolean            doneSuperClassCheck;
  HeapClass          superClass;

  //
  // statics
  //
  static String      arrayName[];
  /**
   * Indexed by the same type code as arrayName, 0 to 15.
   */
  static HeapClass   primitiveArrayClasses[] = new HeapClass[16];

  //
  // Garbage Collection stuff
  //
  Heap               heap;

  // Object offsets word of the classblock, -1 until it has been read
  int                objectOffsets = -1;

  // Array classes
  HeapClass          arrayClass;


  /**
   * Construct a class from the address of its classblock in the dump
   */

  HeapClass(Jvm jvm, int address, String name) {
    this.jvm = jvm;
    this.address = address;
    // Interning lets equals compare names with ==.
    this.name = name.intern();
    this.space = jvm.space;
    this.heap = jvm.getHeap();
  }

  /**
   * Only the name is set: address stays 0 and jvm, space and heap stay null.
   */
  HeapClass(Jvm jvm, HeapClass b) {
    this.name = "array of " + b.getName();
    this.name = name.intern();
  }

  HeapClass(String name) {

    this.name = name.intern();
  }

  /**
   * For example, type 10 gives one shared class named "array of int", created on the first call.
   */
  static HeapClass getPrimitiveArrayClass(int type) {
    if (primitiveArrayClasses[type] == null)
      primitiveArrayClasses[type] = new HeapClass(arrayName[type]);
    return primitiveArrayClasses[type];
  }

  public HeapField getField(String name) {
    try {
      // getFieldPointer searches only this class's declared instance fields, not its superclasses.
      // Its Exception on a miss becomes an Error naming the field and class.
      return new HeapField(this, getFieldPointer(name));
    } catch (Exception e) {
      throw new Error("field " + name + " not found in class " + this.name);
    }
  }

  HeapClass getArrayClass() {
    if (arrayClass == null) {
      arrayClass = new HeapClass(jvm, this);
    }
    return arrayClass;
  }

  /**
   * Get the memory address of the classblock
   */
  public int getAddress() {
    Assert(address != 0);
    return address;
  }

  /**
   * Once cached, only that exact object matches, even though equals treats same-named instances as
   * equal.
   */
  boolean isJavaLangClass() {
    if (javaLangClass != null)
      return this == javaLangClass;
    if (name.equals("java/lang/Class")) {
      javaLangClass = this;
      return true;
    }
    return false;
  }

  boolean isJavaLangString() {
    if (javaLangString != null)
      return this == javaLangString;
    if (name.equals("java/lang/String")) {
      javaLangString = this;
      return true;
    }
    return false;
  }

  /**
   * Collects the values of static reference fields that are non-zero and pass jvm.stIsValidHandle,
   * then caches the result.
   */
  int[] staticReferences() throws Exception {

    if (staticReferences != null) {
      return staticReferences;
    }

    int fb_s = cbDeclaredFields();
    int count = cbFieldsCount();
    IntegerArray references = null;

    if (fb_s != 0 && count > 0) {
      for (int i = 0; i < count; i++) {
        // Fieldblocks are 24 bytes apart, so entry 2 starts at fb_s + 48.
        int fb = fb_s + i * /* sizeof(fieldblock) */24;
        if (fbIsStatic(fb) && fbIsReference(fb)) {
          int addr = fbStaticValueAddress(fb);
          int obj = space.readInt(addr);
          if (obj != 0 && jvm.stIsValidHandle(obj)) {
            if (references == null)
              references = new IntegerArray();
            references.add(obj);
          }
        }
      }
    }

    staticReferences = (references == null) ? new int[0] : references.toArray();
    return staticReferences;
  }

  /**
   * Returns -1 when no static reference field has this name, or when its value is zero or not a
   * valid handle. A name match with an invalid value keeps scanning.
   */
  int getStaticField(String field) throws Exception {

    int fb_s = cbDeclaredFields();
    int count = cbFieldsCount();

    if (fb_s != 0 && count > 0) {
      for (int i = 0; i < count; i++) {
        int fb = fb_s + i * /* sizeof(fieldblock) */24;
        if (fbIsStatic(fb) && fbIsReference(fb)) {
          if (fbName(fb).equals(field)) {
            int addr = fbStaticValueAddress(fb);
            int obj = space.readInt(addr);
            if (obj != 0 && jvm.stIsValidHandle(obj)) {
              return obj;
            }
          }
        }
      }
    }

    return -1;
  }

  /**
   * For an instance field, the value slot holds the field's offset inside the object rather than
   * an address.
   */
  int getFieldOffset(String field) throws Exception {

    int fb_s = cbDeclaredFields();
    int count = cbFieldsCount();

    if (fb_s != 0 && count > 0) {
      for (int i = 0; i < count; i++) {
        int fb = fb_s + i * /* sizeof(fieldblock) */24;
        if (!fbIsStatic(fb)) {
          if (fbName(fb).equals(field)) {
            return fbStaticValueAddress(fb);
          }
        }
      }
    }

    throw new Exception("Field not found: " + field);
  }

  /**
   * The type is the signature's first character, for example 'I' for int or 'L' for an object
   * reference.
   */
  char getFieldType(String field) throws Exception {

    int fb_s = cbDeclaredFields();
    int count = cbFieldsCount();

    if (fb_s != 0 && count > 0) {
      for (int i = 0; i < count; i++) {
        int fb = fb_s + i * /* sizeof(fieldblock) */24;
        if (!fbIsStatic(fb)) {
          if (fbName(fb).equals(field)) {
            return fbFieldType(fb);
          }
        }
      }
    }

    throw new Exception("Field not found: " + field);
  }

  /**
   * Returns the fieldblock's address, which getField wraps in a HeapField.
   */
  int getFieldPointer(String field) throws Exception {

    int fb_s = cbDeclaredFields();
    int count = cbFieldsCount();

    if (fb_s != 0 && count > 0) {
      for (int i = 0; i < count; i++) {
        int fb = fb_s + i * /* sizeof(fieldblock) */24;
        if (!fbIsStatic(fb)) {
          if (fbName(fb).equals(field)) {
            return fb;
          }
        }
      }
    }

    throw new Exception("Field not found: " + field);
  }

  /**
   * -1 means unread, so a stored word equal to -1 would be reread on every call.
   */
  int cbObjectOffsets() throws Exception {
    if (objectOffsets == -1) {
      objectOffsets = space.readInt(address + /* offsetof(cb, object_offsets) */
          184);
    }
    return objectOffsets;
  }

  int cbDeclaredMethods() throws Exception {

    return space.readInt(address + /* offsetof(cb, methods) */100);
  }

  int cbDeclaredFields() throws Exception {

    return space.readInt(address + /* offsetof(cb, fields) */104);
  }

  int cbMethodsCount() throws Exception {

    return space.readShort(address + /* offsetof(cb, methods_count) */146);
  }

  int cbFieldsCount() throws Exception {

    return space.readShort(address + /* offsetof(cb, fields_count) */148);
  }

  HeapClass cbSuperclass() throws Exception {

    if (doneSuperClassCheck)
      return superClass;
    doneSuperClassCheck = true;

    // A zero word means no superclass, leaving superClass null. The done flag keeps that null from
    // being looked up again.
    int cbaddr = space.readInt(address + /* offsetof(cb, superclass) */76);

    if (cbaddr != 0)
      superClass = jvm.getClass(cbaddr);
    return superClass;
  }


  /**
   * Recurses up the superclass chain; each class caches its own answer, so the chain is walked at
   * most once per class.
   */
  boolean isInstanceOfReference() throws Exception {

    if (doneReferenceCheck) {
      return isInstanceOfReference;
    }
    doneReferenceCheck = true;

    if (name.equals("java/lang/ref/Reference")) {
      if (verbose()) {
        System.out.println("found reference subclass: " + name);
      }
      isInstanceOfReference = true;
    } else if (cbSuperclass() != null && cbSuperclass().isInstanceOfReference()) {
      if (verbose()) {
        System.out.println("found reference subclass: " + name);
      }
      isInstanceOfReference = true;
    }

    return isInstanceOfReference;
  }

  boolean fbIsStatic(int addr) throws Exception {

    // The access flags at offset 12 are tested with the Java STATIC bit.
    int rc = space.readShort(addr + /* offsetof(fb, access_flags) */12);
    return (rc & Modifier.STATIC) != 0;
  }

  boolean fbIsReference(int addr) throws Exception {

    int rc = space.readShort(addr + /* offsetof(fb, field_type_index) */14);
    // Bit 2 of the field type index marks a reference field.
    return (rc & 2/* FB_TYPE_REFERENCE */) != 0;
  }

  /**
   * Read the value slot of a fieldblock: the address of a static field, or the offset of an instance field
   */
  int fbStaticValueAddress(int addr) throws Exception {

    return space.readInt(addr + /* offsetof(fb, u) */20);
  }

  String cbSourceName() throws Exception {

    int sn = space.readInt(address + /* offsetof(cb, mem) */8
        + /* offsetof(Classjava_lang_Class, source_name) */CType.offsetof("Classjava_lang_Class", "source_name",
            64));

    // An unreadable name string yields "". The pointer read above can still throw.
    try {
      return space.readString(sn);
    } catch (Exception e) {
      // source name may be unreadable
    }
    return "";
  }

  String fbSignature(int addr) throws Exception {

    int sn = space.readInt(addr + /* offsetof(fb, u.s.signature) */4);
    return space.readString(sn);
  }

  char fbFieldType(int addr) throws Exception {
    return fbSignature(addr).charAt(0);
  }

  String mbName(int addr) throws Exception {

    int sn = space.readInt(addr + /* offsetof(mb, name) */8);
    return space.readString(sn);
  }

  /**
   * Fieldblocks keep their name pointer at offset 8, the same as methodblocks, so mbName's read
   * serves both.
   */
  String fbName(int addr) throws Exception {
    return mbName(addr);
  }

  public String toString() {
    return getName();
  }

  public String getName() {
    return name;
  }

  /**
   * Methodblocks are 100 bytes apart, starting at the declared-methods pointer.
   */
  public HeapMethod[] getMethods() throws Exception {
    int count = cbMethodsCount();
    HeapMethod methods[] = new HeapMethod[count];
    int methodTable = cbDeclaredMethods();
    for (int i = 0; i < count; i++) {
      methods[i] = new HeapMethod(this, methodTable + i * /* sizeof(methodblock) */100);
    }
    return methods;
  }

  public HeapField[] getFields() throws Exception {
    int count = cbFieldsCount();
    HeapField fields[] = new HeapField[count];
    int fieldTable = cbDeclaredFields();
    for (int i = 0; i < count; i++) {
      fields[i] = new HeapField(this, fieldTable + i * /* sizeof(fieldblock) */24);
    }
    return fields;
  }

  public boolean equals(Object o) {
    if (!(o instanceof HeapClass))
      return false;
    // The == works because both names are interned. hashCode uses the same name, so equal classes
    // hash alike.
    return ((HeapClass) o).name == name;
  }

  public int hashCode() {
    return name.hashCode();
  }

  static {

    // Codes 0, 1 and 3 have no known element type.
    arrayName = new String[16];

    arrayName[0] = "unknown array type";
    arrayName[1] = "unknown array type";
    arrayName[2] = "array of references";
    arrayName[3] = "unknown array type";
    arrayName[4] = "array of boolean";
    arrayName[5] = "array of char";
    arrayName[6] = "array of float";
    arrayName[7] = "array of double";
    arrayName[8] = "array of byte";
    arrayName[9] = "array of short";
    arrayName[10] = "array of int";
    arrayName[11] = "array of long";
    arrayName[12] = "array of unsigned byte";
    arrayName[13] = "array of unsigned char";
    arrayName[14] = "array of unsigned int";
    arrayName[15] = "array of unsigned long";
  }
}
