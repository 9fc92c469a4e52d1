/*
 * Plain holder for either a category row or a book row, passed between the database helper and the
 * list adapters. The four-argument constructor fills category fields and stores the image address
 * in BookUrl. The seven-argument constructor fills book fields and leaves CategoryName null.
 */
package com.brimevik.IslamicLibraryMain.favouritebook;

public class Constants {
	String CategoriId;
	String CategoryName;
	String CreatedAt;

	public String getAuthor() {
		return Author;
	}

	public void setAuthor(String author) {
		Author = author;
	}

	public String getBookUrl() {
		return BookUrl;
	}

	public void setBookUrl(String bookUrl) {
		BookUrl = bookUrl;
	}

	public String getLanguage() {
		return Language;
	}

	public void setLanguage(String language) {
		Language = language;
	}

	String Name;
	String Author;
	String Flag;
	String BookUrl;
	String Language;

	public String getCreatedAt() {
		return CreatedAt;
	}

	public void setCreatedAt(String createdAt) {
		CreatedAt = createdAt;
	}

	/**
	 * Category form: image_url is stored in BookUrl, so getBookUrl returns the category image.
	 * Name, Author, Flag and Language stay null.
	 */
	public Constants(String categori_id, String category_name,
			String created_at, String image_url) {
		this.CategoriId = categori_id;
		this.CategoryName = category_name;
		this.CreatedAt = created_at;
		this.BookUrl = image_url;

	}

	/**
	 * Book form: flag holds the book's image address, which the database helper saves to its image
	 * column and the adapters read back through getFlag for thumbnails.
	 */
	public Constants(String cat_id, String name, String url, String author,
			String flag, String created_at, String language_code) {
		this.CategoriId = cat_id;
		this.Name = name;
		this.BookUrl = url;
		this.Author = author;
		this.Flag = flag;
		this.CreatedAt = created_at;
		this.Language = language_code;

	}

	public String getCategoriId() {
		return CategoriId;
	}

	public void setCategoriId(String categoryId) {
		CategoriId = categoryId;
	}

	public String getCategoryName() {
		return CategoryName;
	}

	public void setCategoryName(String categoryName) {
		CategoryName = categoryName;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getFlag() {
		return Flag;
	}

	public void setFlag(String flag) {
		Flag = flag;
	}

}
